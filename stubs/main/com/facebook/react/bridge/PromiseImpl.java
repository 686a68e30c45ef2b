// Stand-in for React Native's bridge (react-android is not served): the JS side's promise, which
// keeps what the module settled it with.
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {
  private final CountDownLatch settled = new CountDownLatch(1);
  private volatile Object value;
  private volatile String code;
  private volatile String message;

  @Override
  public void resolve(Object value) {
    // Every later resolve or reject still writes its fields here, whereas React Native's
    // PromiseImpl ignores all calls after the first.
    this.value = value;
    settled.countDown();
  }

  @Override
  public void reject(String code, String message) {
    this.code = code;
    this.message = message;
    settled.countDown();
  }

  @Override
  public void reject(Throwable throwable) {
    reject("EUNSPECIFIED", throwable.getMessage());
  }

  /** Waits up to the given time for the module to settle this promise; true once it has. */
  public boolean await(long millis) throws InterruptedException {
    return settled.await(millis, TimeUnit.MILLISECONDS);
  }

  public boolean isSettled() {
    return settled.getCount() == 0;
  }

  public Object getValue() {
    return value;
  }

  /** The code of the rejection, or null while the promise is resolved or pending. */
  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    if (!isSettled()) return "pending";
    return code == null ? "resolved " + value : "rejected " + code + ": " + message;
  }
}
