/*
 * Turns a billing subscription response into the rows, status note and buttons of a membership
 * summary, and draws the member page from that summary with Compose. buildPerkState produces a
 * MyPerksMembershipUi that MyPerksSupporterPage renders; each button carries a MyPerksAction that
 * goes back to the caller through onAction, so the caller decides what the action does. The perks
 * region picks between a card grid, the offer-failed content and a loading line by checking the
 * BillingPlan state. MyPerksLayout chooses columns or a stack from its own measured width, while
 * the loading lead and the cancel dialog are separate pieces the caller places.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.p3.api.billing.BillingDates
import com.velnoro.p3.api.billing.BillingProviderId
import com.velnoro.p3.api.billing.BillingSubscriptionResponse
import com.velnoro.p3.api.billing.ManageKind
import com.velnoro.p3.api.billing.SubscriptionStatus
import com.velnoro.tangle.platform.billing.BillingConfigProvider
import com.velnoro.tangle.platform.billing.BillingPlan
import com.velnoro.tangle.platform.billing.Perk
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/*
 * Supporter/member surface: the membership summary (ledger rows, status note, manage/cancel
 * buttons), the perk card grid, the loading lead and the cancel-confirmation dialog.
 */

/**
 * Builds the membership summary rows, status note and buttons from a billing response.
 * Supporter-card (CODE) memberships only show how they were joined and the access end date.
 */
fun buildPerkState(
  response: BillingSubscriptionResponse,
  sellsContributions: Boolean = BillingConfigProvider.current.sellsContributions
): MyPerksMembershipUi {
  // A null formatted date is dropped by listOfNotNull further down, so no date row is shown with
  // an empty value.
  val periodEndText = BillingDates.formatDate(response.periodEnd)
  // This one flag decides two things: whether the date row reads "Ends" or "Renews", and whether a
  // cancel button is offered.
  val cancelAtPeriodEnd = response.status == SubscriptionStatus.CANCEL_AT_PERIOD_END

  // Supporter-card memberships return early with only rows, so no note or buttons are built for
  // them whatever their status or manage kind.
  if (response.provider == BillingProviderId.CODE) {
    val rows = listOfNotNull(
      "Joined with" to "Supporter card",
      periodEndText?.let { "Access until" to it }
    )
    return MyPerksMembershipUi(rows = rows)
  }

  // Rows keep this order and any null entry is skipped. For example, a blank price, provider
  // GOOGLE and status CANCEL_AT_PERIOD_END give two rows: "Billed through"/"Google Play", then
  // "Ends"/the date.
  val rows = listOfNotNull(
    response.priceDisplay?.takeIf { it.isNotBlank() }?.let { "Support" to it },
    when (response.provider) {
      BillingProviderId.APPLE -> "Billed through" to "App Store"
      BillingProviderId.GOOGLE -> "Billed through" to "Google Play"
      else -> null
    },
    periodEndText?.let { (if (cancelAtPeriodEnd) "Ends" else "Renews") to it }
  )

  // The cancel-at-period-end wording comes from BillingDates.cancelNotice, which is given the raw
  // periodEnd and not the already formatted text.
  val note = when (response.status) {
    SubscriptionStatus.CANCEL_AT_PERIOD_END -> BillingDates.cancelNotice(response.periodEnd)
    SubscriptionStatus.PAST_DUE ->
      "Payment is past due. You still have access while this is resolved."
    else -> null
  }

  // Only the Vat.ly backend-cancel branch below uses this button.
  val manageBilling = MyPerksButtonUi(
    label = "Manage billing", action = MyPerksAction.OpenBillingPortal,
    kind = MyPerksButtonUi.Kind.Secondary, tag = "my-perks-manage-billing"
  )
  // Cancelling is only offered while the membership is not already ending.
  val canCancel =
    response.manage.kind == ManageKind.BACKEND_CANCEL && !cancelAtPeriodEnd
  // Shared by the two branches that gate it on canCancel. Its ConfirmCancel action leads to the
  // confirmation dialog, not straight to the portal.
  val cancelButton = MyPerksButtonUi(
    label = "Cancel subscription", action = MyPerksAction.ConfirmCancel,
    kind = MyPerksButtonUi.Kind.Destructive, tag = "my-perks-cancel"
  )

  // The first matching branch wins, so the Vat.ly checks must come before the plain manage-kind
  // checks. Example: Vat.ly, BACKEND_CANCEL, sellsContributions true and status
  // CANCEL_AT_PERIOD_END give just "Manage billing". With sellsContributions false, the same
  // response gives no buttons at all.
  val buttons = when {
    // Vat.ly without contributions gets at most the in-app cancel button. This happens even when
    // the manage kind is not BACKEND_CANCEL, because canCancel then stays false and the list comes
    // out empty.
    response.provider == BillingProviderId.VATLY && !sellsContributions ->
      listOfNotNull(cancelButton.takeIf { canCancel })
    // Vat.ly backend-cancel memberships go through the billing portal, also for cancelling.
    response.provider == BillingProviderId.VATLY &&
      response.manage.kind == ManageKind.BACKEND_CANCEL ->
      listOfNotNull(
        manageBilling,
        MyPerksButtonUi(
          "Cancel subscription", MyPerksAction.OpenBillingPortal,
          MyPerksButtonUi.Kind.Destructive, "my-perks-cancel"
        ).takeIf { !cancelAtPeriodEnd }
      )
    // Native-managed memberships show both buttons whatever the status, including one that is
    // already ending.
    response.manage.kind == ManageKind.NATIVE_MANAGE ->
      listOf(
        MyPerksButtonUi(
          "Manage subscription", MyPerksAction.ManageSubscription,
          MyPerksButtonUi.Kind.Secondary, "my-perks-manage-subscription"
        ),
        MyPerksButtonUi(
          "Restore purchases", MyPerksAction.RestorePurchases,
          MyPerksButtonUi.Kind.Quiet, "my-perks-restore"
        )
      )
    // Backend cancel for any other provider: the confirm-cancel button appears only while the
    // membership is not already ending.
    response.manage.kind == ManageKind.BACKEND_CANCEL ->
      listOfNotNull(cancelButton.takeIf { canCancel })
    // Only the presence of a manage URL is checked here. The URL itself is not put into the
    // button, so the handler for ManageSubscription has to find it elsewhere.
    response.manage.url != null ->
      listOf(
        MyPerksButtonUi(
          "Manage subscription", MyPerksAction.ManageSubscription,
          MyPerksButtonUi.Kind.Secondary, "my-perks-manage-subscription"
        )
      )
    else -> emptyList()
  }
  return MyPerksMembershipUi(rows = rows, note = note, buttons = buttons)
}

/**
 * Two columns when the available width is at least 800dp (side panel weighted 4, perks panel
 * weighted 3 and at most 360dp wide); otherwise the perks panel is stacked below.
 */
@Composable
fun MyPerksLayout(
  sidePanel: @Composable () -> Unit,
  panelTitle: String?,
  plan: BillingPlan,
  onClick: () -> Unit,
  modifier: Modifier = Modifier
) {
  val space = TangleDesignSystem.spacing
  // Renders nothing when panelTitle is null, so the stacked layout can call it without checking
  // first.
  val myPerksLayoutContent: @Composable (Modifier) -> Unit = { contentModifier ->
    if (panelTitle != null) {
      SupporterPerksPanel(
        panelTitle, plan, onClick, contentModifier.testTag("my-perks-perks"),
        DesignColors.ContrastTheme.ContrastPrimary.instance.tone5
      )
    }
  }
  // Reflow on the layout's own width rather than the window's.
  BoxWithConstraints(modifier.fillMaxWidth().testTag("my-perks")) {
    // maxWidth is the width this box was given. At 799dp the perks panel stacks below the side
    // panel; at 800dp the two sit side by side.
    if (maxWidth >= 800.dp) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(space.space40),
        verticalAlignment = Alignment.Top
      ) {
        Column(Modifier.weight(4f), verticalArrangement = Arrangement.Top) {
          sidePanel()
        }
        if (panelTitle != null) {
          // The widths split 4:3, but the perks panel never grows past 360dp however wide the row
          // gets.
          myPerksLayoutContent(Modifier.weight(3f).widthIn(max = 360.dp))
        }
      }
    } else {
      // The narrow layout puts the side panel first and the perks panel below it, full width.
      Column(verticalArrangement = Arrangement.spacedBy(space.space32)) {
        sidePanel()
        myPerksLayoutContent(Modifier.fillMaxWidth())
      }
    }
  }
}

/**
 * The supporter/member page: a membership summary region above a perks region.
 *
 * The perks region shows the perk grid once the plan carries a catalog, the offer-failed content
 * when the offer is unavailable, and a loading line otherwise.
 */
@Composable
fun MyPerksSupporterPage(
  membership: MyPerksMembershipUi,
  plan: BillingPlan,
  onClick: () -> Unit,
  onAction: (MyPerksAction) -> Unit,
  modifier: Modifier = Modifier
) {
  val space = TangleDesignSystem.spacing
  Column(
    modifier.fillMaxWidth().testTag("my-perks"),
    verticalArrangement = Arrangement.spacedBy(space.space40)
  ) {
    // Membership summary region: ledger rows, status note and manage/cancel buttons.
    Column(Modifier.testTag("my-perks-membership")) {
      CheckoutGroup(DesignColors.ContrastTheme.ContrastPrimary.instance.tone5) {
        TangleText(
          "Your membership", Modifier.semantics { heading() }, TangleDesignSystem.typography.titleLarge
        )

        // Used only for the colour of the note text.
        val tone = DesignColors.DarkTheme.DarkPrimary.instance
        // Each row is a label/value pair, shown in the order buildPerkState produced them.
        membership.rows.forEach { (label, value) -> LedgerRow(label, value) }

        // A polite live region lets accessibility services announce a change in the note, such as
        // switching to the past-due text, without interrupting the user.
        membership.note?.let { note ->
          TangleText(
            note, Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            TangleDesignSystem.typography.bodyMedium, color = tone.tone4
          )
        }

        // The spacer is added only when there are buttons, so a summary with no buttons has no
        // trailing gap.
        if (membership.buttons.isNotEmpty()) {
          Spacer(Modifier.height(space.space4))
          MyPerksButtons(membership.buttons, onAction)
        }
      }
    }
    // Perks region.
    Column(
      Modifier.testTag("my-perks-perks"),
      verticalArrangement = Arrangement.spacedBy(space.space16)
    ) {
      TangleText(
        "Your perks",
        Modifier.semantics { heading() },
        TangleDesignSystem.typography.titleLarge
      )
      // Both loaded and pending offers carry a catalog, so the perks stay visible while an offer
      // is still pending.
      val catalog = when (plan) {
        is BillingPlan.OfferLoaded -> plan.catalog
        is BillingPlan.OfferPending -> plan.catalog
        else -> null
      }
      if (catalog != null) {
        PerkCardGrid(catalog.perks)
      } else {
        // With no catalog, only OfferFailed shows the failure content, which is handed onClick.
        // Every other plan state falls through to the loading line.
        if (plan is BillingPlan.OfferFailed) {
          SupporterOfferFailedContent(onClick)
        } else {
          TangleText(
            "Loading supporter details\u2026", Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            TangleDesignSystem.typography.bodyMedium,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone4
          )
        }
      }
    }
  }
}

/**
 * The perks as rows of equal-width cards; each row takes the height of its tallest card.
 */
@Composable
private fun PerkCardGrid(perks: List<Perk>) {
  val space = TangleDesignSystem.spacing
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Two cards per row when there is room, otherwise one per row.
    val columns = if (maxWidth >= 560.dp) 2 else 1
    Column(
      verticalArrangement = Arrangement.spacedBy(space.space12),
      horizontalAlignment = Alignment.Start
    ) {
      perks.chunked(columns).forEach { rowPerks ->
        Row(
          Modifier.height(IntrinsicSize.Max),
          horizontalArrangement = Arrangement.spacedBy(space.space12),
          verticalAlignment = Alignment.Top
        ) {
          rowPerks.forEach { perk -> PerkCard(perk, Modifier.weight(1f).fillMaxHeight()) }
          // Fill the remaining cells of a short last row.
          repeat(columns - rowPerks.size) { Spacer(Modifier.weight(1f)) }
        }
      }
    }
  }
}

/**
 * One perk rendered as a card with a rounded background.
 */
@Composable
private fun PerkCard(perk: Perk, modifier: Modifier = Modifier) {
  val space = TangleDesignSystem.spacing
  // The background is applied before the padding, so the coloured rounded area includes the
  // padding around the content.
  Column(
    modifier.background(
      DesignColors.ContrastTheme.ContrastPrimary.instance.tone5,
      RoundedCornerShape(TangleDesignSystem.radii.medium)
    ).padding(space.space16).testTag("my-perks-perk-${perk.id}"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The card only wraps the content; CurrentPerk decides what is shown inside it.
    CurrentPerk(perk)
  }
}

/**
 * Wrapping row of the membership buttons.
 */
@Composable
private fun MyPerksButtons(
  buttons: List<MyPerksButtonUi>,
  onAction: (MyPerksAction) -> Unit
) {
  val space = TangleDesignSystem.spacing
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(space.space8),
    verticalArrangement = Arrangement.spacedBy(space.space8)
  ) {
    // Each button sends back the action stored in its MyPerksButtonUi, and its tag comes from
    // buildPerkState.
    buttons.forEach { ui ->
      TangleButton(
        label = ui.label,
        onClick = { onAction(ui.action) },
        modifier = Modifier.testTag(ui.tag),
        appearance = when (ui.kind) {
          MyPerksButtonUi.Kind.Secondary -> TangleButtonAppearance.Tonal
          MyPerksButtonUi.Kind.Destructive, MyPerksButtonUi.Kind.Quiet ->
            TangleButtonAppearance.Ghost
        },
        tone = if (ui.kind == MyPerksButtonUi.Kind.Destructive) TangleButtonTone.Destructive else TangleButtonTone.Neutral
      )
    }
  }
}

/** Loading line shown while the membership is being fetched. */
@Composable
fun MyPerksLoadingLead() {
  val on = DesignColors.DarkTheme.DarkPrimary.instance
  // Tagged "my-perks-loading" so it can be found separately from the page's own "my-perks" tag.
  TangleText(
    "Loading your membership\u2026",
    Modifier.semantics { liveRegion = LiveRegionMode.Polite }.testTag("my-perks-loading"),
    style = TangleDesignSystem.typography.bodyLarge, color = on.tone4
  )
}

/**
 * Confirmation dialog for cancelling a subscription. A null [subtitle] falls back to a generic
 * end-of-billing-period line.
 */
@Composable
fun MyPerksCancelDialog(
  subtitle: String?,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit
) {
  // Dismissing by the footer button and dismissing the dialog itself both call the same onDismiss.
  // The body content lambda is empty, so only the header and footer are shown.
  TangleDialog(
    header = TangleDialogHeader(
      title = "Cancel your subscription?",
      subtitle = subtitle ?: "You keep your perks until the end of this billing period."
    ),
    onDismiss = onDismiss,
    width = TangleDialogWidth.Compact,
    bodyMode = TangleDialogBodyMode.Inset,
    footer = TangleDialogFooter(
      primaryLabel = "Cancel subscription",
      onPrimary = onConfirm,
      primaryDestructive = true,
      dismissLabel = "Keep subscription",
      onDismiss = onDismiss
    )
  ) {
  }
}
