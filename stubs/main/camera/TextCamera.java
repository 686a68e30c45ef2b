// Stand-in for the device camera with on-device text recognition, which no served package gives
// Android here: while started, it hands its listener the text of the document held before it, on the
// main thread, frame after frame. The user's part, holding a document up, is heldDocument.
package camera;

import android.os.Handler;
import android.os.Looper;
import java.util.function.Consumer;

public class TextCamera {
  /** The text of the document held before the camera, or null; set by the example or a test. */
  public static volatile String heldDocument;

  private static final long FRAME_MILLIS = 100;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Consumer<String> listener;
  private final Runnable frame = new Runnable() {
    @Override
    public void run() {
      String document = heldDocument;
      listener.accept(document == null ? "" : document);
      if (listener != null) handler.postDelayed(this, FRAME_MILLIS);
    }
  };

  public void start(Consumer<String> textListener) {
    listener = textListener;
    handler.post(frame);
  }

  public void stop() {
    listener = null;
    handler.removeCallbacks(frame);
  }
}
