/*
 * Callbacks that let a filter enable or disable its apply button.
 */
package com.peldavik.qismo.chat.ui.common;

public interface FilterConfig {
    void activatedButtonApply();

    void deactivatedButtonApply();
}
