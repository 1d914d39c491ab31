package com.bradarel.widget;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The list's item animator without the change animation, so an item updated in place (a message's
 * progress or read state) does not blink.
 */
public class NoSnapItemAnimator extends DefaultItemAnimator {
    public NoSnapItemAnimator() {
        this.setSupportsChangeAnimations(false);
    }
}
