// Age-verification hook of the MDB service; the client calls no method of it.
package com.dorvovan.mdbservice;

interface IAgeVerificationCallback {
}
