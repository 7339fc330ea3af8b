package com.velnoro.tangle.platform

/** The change review and the reconnect pages read the feature flags under this name. */
typealias FeatureFlags = com.velnoro.p3.platform.features.FeatureFlags
