/*
 * Builds and draws the account section of settings. summarizeMembership reduces a BillingState to
 * an AccountMembershipUi. buildAccountPageState combines that result with profile fields into one
 * of three SettingsAccountState cases. SettingsAccountPage switches on the case and draws a login
 * slot, a check-email notice, or the signed-in identity, details and log-out button. User actions
 * leave the page only through the MembershipActions callbacks, and the page holds no state of its
 * own.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.app.ui.shell.sidebar.AccountAvatarSize
import com.velnoro.app.ui.shell.sidebar.AccountFooterAvatar
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.api.billing.BillingDates
import com.velnoro.p3.api.billing.BillingProviderId
import com.velnoro.p3.api.billing.SubscriptionStatus
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.payments.ui.shell.membership.CheckoutGroup
import com.velnoro.payments.ui.shell.membership.LedgerRow
import com.velnoro.tangle.platform.billing.BillingState
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Width caps: the signed-out and check-email layouts use the narrow one, and the signed-in layout
 * uses the wide one.
 */
private val narrowMaxWidth = 400.dp
private val wideMaxWidth = 560.dp

/**
 * Only the MembershipState branch reads instant, so tests can pass a fixed time instead of the
 * current clock. Any BillingState that is neither a subscription nor a membership falls back to
 * signedIn alone: true gives Supporter with no detail, false gives Membership inactive.
 */
public fun summarizeMembership(
  billing: BillingState,
  signedIn: Boolean,
  instant: Instant = Clock.System.now(),
): AccountMembershipUi = when (billing) {
  is BillingState.SubscriptionState -> {
    val subscription = billing.subscription
    val expiryDate = BillingDates.formatDate(subscription.periodEnd)
    AccountMembershipUi(
      status = "Supporter",
      detail = when {
        subscription.status == SubscriptionStatus.PAST_DUE -> "Payment past due"
        expiryDate == null -> null
        subscription.provider == BillingProviderId.CODE ||
          subscription.status == SubscriptionStatus.CANCEL_AT_PERIOD_END -> RenewalCopy.untilLabel(expiryDate)
        else -> RenewalCopy.renewalLabel(expiryDate)
      },
    )
  }
  is BillingState.MembershipState -> {
    val subscription = billing.subscription
    // A membership that still carries a subscription is shown as ended. Its detail appears only
    // when expiredPeriodEnd returns a value for the period end and instant, and that value feeds
    // the ended label.
    if (subscription != null) {
      AccountMembershipUi(
        status = "Membership ended",
        detail = expiredPeriodEnd(subscription.periodEnd, instant)?.let(RenewalCopy::endedLabel),
      )
    } else {
      AccountMembershipUi(status = "Membership inactive")
    }
  }
  else -> AccountMembershipUi(status = if (signedIn) "Supporter" else "Membership inactive")
}

/**
 * Blank strings count as absent for every profile field. Signed-in takes priority over a pending
 * email: pendingEmail is read only when signedIn is false, and any non-null value selects
 * AwaitingConfirmation.
 */
public fun buildAccountPageState(
  signedIn: Boolean,
  name: String?,
  handle: String?,
  username: String?,
  avatarUrl: String?,
  membership: AccountMembershipUi,
  pendingEmail: String?,
): SettingsAccountState {
  if (signedIn) {
    val displayName = name?.takeIf(String::isNotBlank)
    val displayHandle = handle?.takeIf(String::isNotBlank)
    // Example: a blank name with handle "ana" gives primary "ana", no secondary and a null
    // avatarName. Name "Ana" with handle "ana" gives primary "Ana" and secondary "ana". With
    // neither, primary falls back to "Account".
    return SettingsAccountState.SignedIn(
      primary = displayName ?: displayHandle ?: "Account",
      // The handle is only shown as a second line when a display name takes the first.
      secondary = displayHandle.takeIf { displayName != null },
      username = username?.takeIf(String::isNotBlank),
      avatarName = displayName,
      avatarUrl = avatarUrl?.takeIf(String::isNotBlank),
      membership = membership,
    )
  }
  return if (pendingEmail != null) {
    SettingsAccountState.AwaitingConfirmation(
      notice = MembershipNoticeUi(
        title = "Check your email",
        body = RenewalCopy.confirmEmailPrompt(pendingEmail),
        actionLabel = "Resend email",
      ),
    )
  } else {
    SettingsAccountState.SignedOut
  }
}

@Composable
public fun SettingsAccountPage(
  state: SettingsAccountState,
  actions: MembershipActions,
  modifier: Modifier = Modifier,
  content: (@Composable () -> Unit)? = null,
) {
  val spacing = com.velnoro.p3.ui.designsystem.TangleDesignSystem.spacing
  when (state) {
    SettingsAccountState.SignedOut -> Column(
      modifier = modifier.widthIn(max = narrowMaxWidth).fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
    ) {
      // Caller-supplied content replaces the Log in button, so an inline login form can sit in the
      // page under its own test tag.
      if (content != null) {
        Column(
          modifier = Modifier.fillMaxWidth().testTag("settings-account-inline-login"),
          verticalArrangement = Arrangement.Top,
          content = { content() },
        )
      } else {
        TangleButton(label = "Log in", onClick = actions.onLogIn, modifier = Modifier.testTag("settings-account-log-in"))
      }
    }
    is SettingsAccountState.AwaitingConfirmation -> MembershipNotice(
      notice = state.notice,
      modifier = modifier.widthIn(max = narrowMaxWidth).testTag("settings-account-check-email"),
      content = {
        val label = state.notice.actionLabel
        TangleButton(
          label = label,
          onClick = actions.onResendConfirmation,
          modifier = Modifier.testTag("settings-account-resend"),
          appearance = TangleButtonAppearance.Tonal,
          tone = TangleButtonTone.Neutral,
        )
      },
    )
    is SettingsAccountState.SignedIn -> Column(
      modifier = modifier.widthIn(max = wideMaxWidth).fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(spacing.space24),
    ) {
      // The signed-in layout stacks identity, details and log-out from top to bottom, spaced
      // evenly.
      AccountIdentity(state)
      AccountDetails(state, actions)
      TangleButton(
        label = "Log out",
        onClick = actions.onLogOut,
        modifier = Modifier.testTag("settings-account-log-out"),
        appearance = TangleButtonAppearance.Tonal,
        tone = TangleButtonTone.Destructive,
        leadingIcon = AppIcons.signOut(),
      )
    }
  }
}

@Composable
private fun AccountIdentity(identity: SettingsAccountState.SignedIn) {
  val spacing = com.velnoro.p3.ui.designsystem.TangleDesignSystem.spacing
  val typography = com.velnoro.p3.ui.designsystem.TangleDesignSystem.typography
  val theme = com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary
  Row(
    modifier = Modifier.fillMaxWidth().testTag("settings-account-identity"),
    horizontalArrangement = Arrangement.spacedBy(spacing.space16),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // avatarName is only ever the display name, never the handle, so a user who has only a handle
    // passes null here.
    AccountFooterAvatar(
      name = identity.avatarName,
      avatarUrl = identity.avatarUrl,
      size = AccountAvatarSize.Page,
    )
    // The weight lets the text column take the row width that the avatar leaves free.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(spacing.space2),
    ) {
      // The heading semantics lets accessibility services treat the primary name as the page
      // heading.
      TangleText(text = identity.primary, modifier = Modifier.semantics { heading() }, textStyle = typography.titleStyle, color = theme.tone1)
      identity.secondary?.let { TangleText(text = it, textStyle = typography.captionStyle, color = theme.tone4) }
    }
  }
}

@Composable
private fun AccountDetails(state: SettingsAccountState.SignedIn, actions: MembershipActions) {
  CheckoutGroup(containerColor = com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastTheme.ContrastPrimary.tone5) {
    // The username row is left out when there is no username. Its Change link appears only when
    // onChangeUsername is non-null, so hosts without that action show a plain row.
    state.username?.let {
      LedgerRow(
        label = "Username",
        value = "@$it",
        trailing = actions.onChangeUsername?.let { onClick -> { RowLink("Change", onClick, "settings-account-change-username") } },
      )
    }
    // The membership row always shows, with its View perks link.
    LedgerRow(
      label = "Membership",
      value = state.membership.summary,
      trailing = { RowLink("View perks", actions.onViewPerks, "settings-account-view-perks") },
    )
  }
}

/**
 * Small brand-toned link button shared by the detail rows; each caller passes its own test tag.
 */
@Composable
private fun RowLink(
  label: String,
  onClick: () -> Unit,
  testTag: String,
) {
  TangleButton(
    label = label,
    onClick = onClick,
    modifier = Modifier.testTag(testTag),
    size = TangleButtonSize.Small,
    appearance = TangleButtonAppearance.Link,
    tone = TangleButtonTone.Brand,
  )
}
