// Stand-in: the SDK's copy of Square's seismic. It hands on to the served com.squareup.seismic.ShakeDetector.
package squareup.seismiccopy;

public class ShakeDetector extends com.squareup.seismic.ShakeDetector {
    public interface Listener extends com.squareup.seismic.ShakeDetector.Listener {
    }

    public ShakeDetector(Listener listener) {
        super(listener);
    }
}
