// Stand-in for React Native's bridge (react-android is not served): a map handed to JS.
package com.facebook.react.bridge;

/**
 * Empty here; React Native's ReadableMap declares typed getters.
 */
public interface ReadableMap {}
