package com.branodor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Composable lambdas of the play list screen, kept as shared singletons.
@OptIn(ExperimentalMaterial3Api::class)
object PlayListComposables {
  /**
   * Each lambda is built once with a fixed key; composableLambdaInstance is given false for
   * tracking, so the body is never recomposed through this instance and always shows the same
   * content.
   */
  internal val backArrowIcon: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1115044386,
    false,
  ) @Composable { _: RowScope ->
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = "Back",
      modifier = Modifier.size(28.dp),
      tint = Color.Unspecified,
    )
  } as @Composable RowScope.() -> Unit

  /**
   * Same fixed-key, non-tracking form as backArrowIcon; the RowScope parameter goes unused and
   * only lets the lambda fill RowScope slots.
   */
  internal val selectTracksIcon: @Composable RowScope.() -> Unit = composableLambdaInstance(
    916640327,
    false,
  ) @Composable { _: RowScope ->
    Icon(
      imageVector = Icons.Default.Check,
      contentDescription = "Select Tracks",
      modifier = Modifier.size(28.dp),
      tint = Color.Unspecified,
    )
  } as @Composable RowScope.() -> Unit

  /**
   * The IconButton gets an empty onClick, so tapping it does nothing. Its content hands the
   * receiving RowScope on to backArrowIcon, which shows the back arrow at 28 dp inside a 48 dp
   * touch target.
   */
  internal val backButton: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1354827418,
    false,
  ) @Composable { scope: RowScope ->
    IconButton(
      modifier = Modifier.size(48.dp),
      onClick = {},
      content = { backArrowIcon(scope) },
    )
  } as @Composable RowScope.() -> Unit

  /**
   * This title text uses Color.Unspecified, so its color comes from the surrounding content color
   * instead of being set here.
   */
  internal val topBarText: @Composable () -> Unit = composableLambdaInstance(
    -1900429329,
    false,
  ) @Composable {
    Text(
      text = "Top Bar Text",
      color = Color.Unspecified,
    )
  } as @Composable () -> Unit

  /**
   * The title stays on one line and ends in an ellipsis when it is wider than the bar.
   */
  internal val topBar: @Composable () -> Unit = composableLambdaInstance(
    -496560143,
    false,
  ) @Composable {
    // The navigation slot shows the check icon from selectTracksIcon, wrapped in a Row to supply
    // its RowScope receiver. The actions slot takes backButton directly, so the back button ends up
    // on the trailing side of the bar. scrollBehavior is null, so the bar stays fixed while content
    // scrolls.
    TopAppBar(
      title = {
        Text(
          text = "Now Playing",
          color = Color.Unspecified,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      },
      modifier = Modifier,
      navigationIcon = { Row { selectTracksIcon(this) } },
      actions = backButton,
      scrollBehavior = null,
    )
  } as @Composable () -> Unit

  /**
   * No size modifier, so this icon keeps Icon's default 24 dp, unlike the 28 dp top bar icons.
   */
  internal val shareIcon: @Composable RowScope.() -> Unit = composableLambdaInstance(
    72568664,
    false,
  ) @Composable { _: RowScope ->
    Icon(
      imageVector = Icons.Default.Share,
      contentDescription = "Snackbar Action",
      tint = Color.Unspecified,
    )
  } as @Composable RowScope.() -> Unit

  /**
   * The RowScope receiver matches TextButton's content slot, where snackbar places it as the
   * dismiss action.
   */
  internal val dismissIcon: @Composable RowScope.() -> Unit = composableLambdaInstance(
    1396587657,
    false,
  ) @Composable { _: RowScope ->
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Dismiss Snackbar",
      tint = Color.Unspecified,
    )
  } as @Composable RowScope.() -> Unit

  /**
   * shareIcon and dismissIcon are passed straight as TextButton content, their RowScope receivers
   * supplied by TextButton.
   */
  internal val snackbar: @Composable () -> Unit = composableLambdaInstance(
    774505045,
    false,
  ) @Composable {
    // Both buttons have empty click handlers, so neither the share action nor the close icon
    // dismisses or changes anything. actionOnNewLine set to false keeps the action on the same
    // line as the message.
    Snackbar(
      action = { TextButton(onClick = {}, content = shareIcon) },
      dismissAction = { TextButton(onClick = {}, content = dismissIcon) },
      actionOnNewLine = false,
    ) {
      // No colour is set, so the message takes the Snackbar's content colour.
      Text(text = "This is a Snackbar message!")
    }
  } as @Composable () -> Unit
}
