// Stand-in for Flutter's embedding (an engine, not rebuilt here): a plain Activity, so that the
// top-level MainActivity of another version compiles. Nothing routes to it.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
