/*
 * Single-method callback that hands a listener a gender label together with an integer code.
 */
package com.weltaria.app.common.listener;

public interface GenderSelectListener {
    void genderResult(String gender, int genderType);
}
