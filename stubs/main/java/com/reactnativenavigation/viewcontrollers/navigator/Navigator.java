// Stand-in for the navigation library's navigator: only whether the root has been rendered.
package com.reactnativenavigation.viewcontrollers.navigator;

public class Navigator {
    private boolean rendered;

    public boolean isRendered() {
        return rendered;
    }

    public void setRendered() {
        rendered = true;
    }
}
