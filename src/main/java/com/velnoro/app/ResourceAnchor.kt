/*
 * An empty class whose Java class serves to look up classpath resources.
 */
package com.velnoro.app

class ResourceAnchor
