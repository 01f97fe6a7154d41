/*
 * Lifecycle contract for a UI piece: created against a context and root view, then destroyed.
 */
package com.meizu.smarthome.component.base;

import android.content.Context;
import android.view.ViewGroup;

public interface IComponent {

    void onCreate(Context ctx, ViewGroup rootView);

    void onDestroy();

}
