package obnobex.mactechinteractiv.obnobex.Utils;

/**
 * Posted on EventBus by NetworkChangeReceiver: a NetworkUtil type and its status text.
 */
public class NetworkChangeEvent {

    private final int mType;
    private final String mStatus;

    public NetworkChangeEvent(int type, String status) {
        mType = type;
        mStatus = status;
    }

    public int getType() {
        return mType;
    }

    public String getStatus() {
        return mStatus;
    }
}
