// Stand-in for the advertising-id service's exceptions (an ad service is not rebuilt).
package services;

public class ServicesNotAvailableException extends Exception {
    public ServicesNotAvailableException(String message) { super(message); }
}
