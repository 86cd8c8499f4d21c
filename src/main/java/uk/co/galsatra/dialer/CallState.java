/*
 * Call states used by CallEngine.setState; EHBCallCancelling and EHBCallDisconnecting have no case
 * there and fall to its default branch.
 */
package uk.co.galsatra.dialer;

public enum CallState {
    EHBCallNotInitialized,
    EHBInvalidUser,
    EHBCallReady,
    EHBCalling,
    EHBCallProgressing,
    EHBCallMediateActive,
    EHBCallRinging,
    EHBCallCancelling,
    EHBCallConnected,
    EHBCallDisconnecting
}
