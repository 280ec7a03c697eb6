package auth

/** A screen that a brand's sign-in items bind to (BrandConfig.Item.bind). */
interface LoginListener
