package state

import s0.r_2
import s0.u0_2

// Holds no set until one is provided
val store: u0_2<Set<SetItem>?> = r_2.d { null }
