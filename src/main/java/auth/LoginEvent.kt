package auth

/** Posted on the EventBus when a sign-in has succeeded, so that the sign-in screens close. */
class LoginEvent
