package model;

/** An entry that a TypeDescriptor lists; its callers use it only as an array element. */
public class Item {
}
