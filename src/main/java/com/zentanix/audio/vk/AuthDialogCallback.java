/*
 * Receives OfLogin's outcome: "refreshToken", a two-step code or "error".
 */
package com.zentanix.audio.vk;

public interface AuthDialogCallback<T> {
    void authDialogCallback(T response);
}
