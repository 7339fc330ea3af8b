package com.velnoro.player.ui.shell.compact

/**
 * 拖拽偏移计算工具。
 */
object SwipeOffsetCalculator {
    /**
     * 按 [range] 拆分偏移。
     *
     * @param offset 本帧的原始偏移量
     * @param range 拆分阈值
     * @return (enterPage, existingPage)：超出 range 的部分与其余部分；range 或 offset 不为正时为 (offset, 0)
     */
    fun resolveOffsets(offset: Float, range: Float): Pair<Float, Float> {
        // A non-positive offset is returned unsplit, so negative drag never reaches the existing
        // page.
        if (range <= 0f || offset <= 0f) return offset to 0f
        // With range 100 and offset 130 the result is (30, 100); with offset 60 it is (0, 60).
        val enterPage = (offset - range).coerceAtLeast(0f)
        val existingPage = offset - enterPage
        return enterPage to existingPage
    }

    /**
     * 带锚点的偏移分配，仅在 [limit] 为负且 [range] 为正时拆分。
     *
     * @param offset    本帧的原始偏移量
     * @param range     第一部分的上限
     * @param limit     锚点
     * @return (enterPage, existingPage)；不拆分时为 (offset, 0)
     */
    fun resolveOffsetsWithLimit(offset: Float, range: Float, limit: Float): Pair<Float, Float> {
        if (range <= 0f || limit >= 0f) return offset to 0f
        // With limit -50, range 100 and offset 20 the raw value 70 is kept, giving (70, -50); with
        // offset 80 it is capped at 100, giving (100, -20).
        val enterPage = (offset - limit).coerceAtMost(range)
        val existingPage = offset - enterPage
        return enterPage to existingPage
    }

    /**
     * 超过 max 一半时吸附到 max，否则回到 0；范围外的值截断到 [0, max]。
     */
    fun coerceOffset(offset: Float, max: Float): Float =
        when {
            // Values at or past either end are clamped rather than snapped; a non-positive max
            // yields 0.
            max <= 0f || offset <= 0f || offset >= max -> offset.coerceIn(0f, max.coerceAtLeast(0f))
            offset > max / 2f -> max
            else -> 0f
        }

    /**
     * 将 offset 映射为 0 到 1 的进度，从 range 的一半开始计。
     */
    fun progressFraction(offset: Float, range: Float): Float {
        if (range <= 0f) return 0f
        val half = range / 2f
        // With range 200, offset 100 gives 0, 150 gives 0.5 and 200 or more gives 1.
        return ((offset - half) / half).coerceIn(0f, 1f)
    }
}
