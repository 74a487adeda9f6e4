// Stand-in for the Flutter key event callback, told whether the UI handled a key.
package embedding;

public interface KeyReplyCallback {
    void onKeyHandled(boolean handled);
}
