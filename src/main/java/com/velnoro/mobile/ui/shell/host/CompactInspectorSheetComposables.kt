package com.velnoro.mobile.ui.shell.host
