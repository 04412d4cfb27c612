// Stand-in for androidx.appcompat's AppCompatActivity, for building and testing only; it is
// kept out of the library's jar, and an app brings the real one. The real class is served only
// as an AAR whose resources Debian's aapt can't compile, and this library uses the activity only
// as a Context.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
