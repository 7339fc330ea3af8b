/*
 * Holds shared composable lambdas for the inbox host: one per-entry slot that draws nothing, and
 * two column-scoped blocks of explanatory content. The first block shows a single paragraph about
 * following feeds, in a dark-theme tone; the second wraps two titled items, each with an icon, in
 * an info card.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.ui.shell.inspector.InspectorInfoCard
import com.velnoro.ui.shell.inspector.InspectorInfoItem

internal object ComposableSingletonsInboxHost {
  /**
   * Takes an InboxEntry but ignores it, so passing it where an entry renderer is expected adds no
   * UI for any entry.
   */
  val `lambda-1`: @Composable (InboxEntry) -> Unit = {}

  /**
   * The test tag lets UI tests locate this paragraph.
   */
  val `lambda-2`: @Composable ColumnScope.() -> Unit = {
    TangleText(
        text =
            "Artists, labels and people publish their music as Chorus feeds, an open format anyone can use. Follow theirs and each new release arrives here, ready to play. Nothing joins your library until you keep it.",
        modifier = Modifier.testTag("inbox:overview-about"),
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
    )
  }

  /**
   * The two items appear in the order they are declared.
   */
  val `lambda-3`: @Composable ColumnScope.() -> Unit = {
    InspectorInfoCard(
      content = {
        InspectorInfoItem(
          title = "Follow what you love",
          body =
              "Paste an artist’s or label’s website or their Chorus feed: new releases arrive here.",
          icon = AppIcons.plusCircle(),
        )
        InspectorInfoItem(
          title = "Keep what you want",
          body =
              "Play an arrival first; Keep… puts it in a list of yours, Dismiss clears it.",
          icon = AppIcons.checkCircle(),

        )
      },
    )
  }
}
