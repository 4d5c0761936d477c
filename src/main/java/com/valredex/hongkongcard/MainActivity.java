/*
 * Android activity hosting Flutter content, using only FlutterActivity's inherited behavior, with
 * no overrides.
 */
package com.valredex.hongkongcard;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
