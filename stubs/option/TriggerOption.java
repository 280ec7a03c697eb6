// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// The outcome kinds of the module's requests.
package option;

public enum TriggerOption {
    PROFILE_SUCCESS, DATETIME_SUCCESS, DATETIME_FAILURE, NETWORK_FAILURE
}
