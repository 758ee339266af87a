// Declares the framework parcelable so that aidl resolves it (the SDK's framework.aidl is not installed).
package android.os;

parcelable Bundle;
