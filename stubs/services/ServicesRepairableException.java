// Stand-in for the advertising-id service's exceptions (an ad service is not rebuilt).
package services;

public class ServicesRepairableException extends Exception {
    public ServicesRepairableException(String message) { super(message); }
}
