package unnamed;

/**
 * Implemented by the host activity: the fragments hand it every button and sound code (45 match info, 25 card
 * sound, 24 and 27 scopa, 28 and 29 countdown ticks, 20 details, 32 share, 39 continue, 46 new match).
 */
public interface ButtonClickListener {
    void onButtonClick(int code);
}
