package ui

/** What a node is decorated with: each element adds layout, parent data or pointer input. */
interface Modifier {
    interface Element : Modifier
}
