package state

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.tooling.CompositionData as SetItem

// Holds no set until one is provided
val store: ProvidableCompositionLocal<Set<SetItem>?> = staticCompositionLocalOf { null }
