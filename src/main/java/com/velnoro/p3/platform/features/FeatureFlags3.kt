package com.velnoro.p3.platform.features

/** The foreground refresher reaches the feature flags under this name. */
typealias FeatureFlags3 = FeatureFlags
