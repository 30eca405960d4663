// Stand-in for the maio ad SDK, which cannot be had here: the reason an ad failed. No caller here
// names one.
package jp.obvanex.sdk.android;

public enum FailNotificationReason {
}
