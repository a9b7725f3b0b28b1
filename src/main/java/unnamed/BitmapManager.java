package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.R;
import it.dt.scopaconaccuso.ui.SettingsActivity;

import java.io.InputStream;

/**
 * Static cache of 40 scaled card bitmaps (4 suits × 10 ranks) plus one card back, shared by the
 * whole process.
 */
public abstract class BitmapManager {

    public static Bitmap[] cardBitmaps;
    public static Bitmap backCardBitmap;

    public static String dataLayoutKey = "dataLayoutKey";
    public static String densityScreenKey = "densityScreenKey";
    public static String widthLayoutBoardKey = "widthLayoutBoardKey";
    public static String heightLayoutBoardKey = "heightLayoutBoardKey";

    static {
        BitmapManager.cardBitmaps = new Bitmap[40];
    }

    /**
     * Builds "cards/<type in lower case>/", adding an "l/" or "h/" folder for the two card types
     * whose names match, chosen by diagonal below 4.0. Then come rank and suit character: rank 7,
     * suit 100 gives "7d.png".
     */
    public static String getCardImagePath(double n, byte b, byte b2, final String s) {
        String s2 = "cards/" + s.toLowerCase() + "/";
        String s3 = (s.equals(CustomApplication.getAppContext().getResources().
                getString(R.string.type_card_napoletane))
                || s.equals(CustomApplication.getAppContext().getResources().
                getString(R.string.type_card_piacentine))) ? (s2 + ((n < 4.0) ? "l" : "h") + "/") : s2;
        String string = s3 + b2 + String.valueOf((char) b) + ".png";
        return string;
    }

    /**
     * Returns null for a null or blank type, an unready cache, an unknown suit or a rank outside
     * 1..10.
     */
    public static Bitmap getCardBitmap(final byte b, final byte b2, final String s) {
        Bitmap bitmap;
        if (s == null) {
            bitmap = null;
        } else if (s.trim().equals("")) {
            bitmap = null;
        } else if (!areBitmapsReady(s.trim())) {
            bitmap = null;
        } else if (b != 115 && b != 100 && b != 99 && b != 98) {
            bitmap = null;
        } else if (b2 < 1 || b2 > 10) {
            bitmap = null;
        } else {
            int n = 0;
            // Suit 100 falls through with n = 0. The slot order d, b, c, s matches loadBitmaps2,
            // so suit 99 with rank 4 reads 2*10+4-1 = 23.
            switch (b) {
                case 115: {
                    n = 3;
                    break;
                }
                case 98: {
                    n = 1;
                    break;
                }
                case 99: {
                    n = 2;
                    break;
                }
            }
            bitmap = BitmapManager.cardBitmaps[(n * 10 + b2) - 1];
        }
        return bitmap;
    }

    /**
     * Any failure is logged and returns null, which leaves a null slot in the cache.
     */
    public static Bitmap loadCardBitmap(final double n, final byte b, final byte b2, final String s, final float n2, final float n3) {
        try {
            final InputStream open = CustomApplication.getAppContext().getAssets().
                    open(getCardImagePath(n, b, b2, s));
            final Bitmap decodeStream = BitmapFactory.decodeStream(open);
            final Bitmap scaleBitmap = scaleBitmap(decodeStream, n2, n3);
            open.close();
            return scaleBitmap;
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception in BitmapManager the method getBitmapCardFromAsset: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Reads only the image size, without decoding pixels. Returns null when the asset can't be
     * read.
     */
    public static BitmapFactory.Options getBitmapOptions(String str) {
        BitmapFactory.Options optionsCardImage = new BitmapFactory.Options();
        optionsCardImage.inJustDecodeBounds = true;
        try {
            final InputStream open = CustomApplication.getAppContext().getAssets().open(str);
            BitmapFactory.decodeStream(open, null, optionsCardImage);
            open.close();
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception in BitmapManager method getOptionsBitmapInAsset: " + ex.getMessage());
            optionsCardImage = null;
        }
        return optionsCardImage;
    }


    /**
     * Checks only that the array exists with 40 slots, not that the slots are filled.
     */
    public static boolean areBitmapsReady(String type) {
        boolean res = true;
        if (cardBitmaps == null) {
            return false;
        }
        if (cardBitmaps.length != 40) {
            return false;
        }
        return res;
    }

    /**
     * A stored width or height of 0 is the default and means no board size was saved, so nothing
     * loads. Exceptions are swallowed and return false.
     */
    public synchronized static boolean loadBitmapsFromPreferences() {
        boolean res = false;
        try {
            SharedPreferences prefs = CustomApplication.getAppContext().getSharedPreferences(dataLayoutKey, Context.MODE_PRIVATE);
            final int widthLayoutBoard = prefs.getInt(widthLayoutBoardKey, 0);
            final int heightLayoutBoard = prefs.getInt(heightLayoutBoardKey, 0);
            if (widthLayoutBoard > 0 && heightLayoutBoard > 0) {
                res = loadBitmaps2(widthLayoutBoard, heightLayoutBoard, SettingsActivity.typeCard);
            } else {
                AppLog.log("Caricamento bitmaps non effettuato");
            }
        } catch (Exception ex) {
            Log.d("ScopaConAccuso", "BitmapManager loadBitmaps()");
        }
        return res;
    }

    public synchronized static boolean loadBitmaps2(final int w2, final int h2, final String typeCard) {
        boolean res = true;
        try {
            final double diagonalDisplay = DeviceInfo.getDiagonal();
            AppLog.log("loadBitmaps diagonalDisplay: " + diagonalDisplay);
            // The rank 1 card of suit 100 serves as the size reference for every card.
            BitmapFactory.Options optionsCardImage = getBitmapOptions(BitmapManager.getCardImagePath(diagonalDisplay, (byte) 100, (byte) 1, SettingsActivity.typeCard));
            final String s = (diagonalDisplay < 4.0) ? "l" : "h";

            AppLog.log("loadBitmaps optionsCardImage == null? " + (optionsCardImage == null));
            if (optionsCardImage == null) {
                res = false;
            } else {

                BitmapFactory.Options optionsCardBackImage = getBitmapOptions("cards/coperte/" + s + "/cartaCopertaVerticaleAlta.png");

                if (optionsCardBackImage == null) {
                    res = false;
                } else {

                    AppLog.log("loadBitmaps optionsCardImage.outHeight: " + optionsCardImage.outHeight);
                    AppLog.log("loadBitmaps optionsCardImage.outHeight: " + optionsCardImage.outHeight);

                    // Must run before the loop, which reads the scale factors from BoardScale.
                    BoardScale.compute(w2, h2, optionsCardImage.outWidth, optionsCardImage.outHeight,
                            optionsCardBackImage.outWidth, optionsCardBackImage.outHeight, 0);
                    if (BitmapManager.cardBitmaps == null) {
                        BitmapManager.cardBitmaps = new Bitmap[40];
                    }
                    // Suits in storage order: 'd', 'b', 'c', 's'
                    byte b = 100;
                    for (byte b2 = 0; b2 < 4; ++b2) {
                        switch (b2) {
                            default: {
                                break;
                            }
                            case 0: {
                                b = 100;
                                break;
                            }
                            case 1: {
                                b = 98;
                                break;
                            }
                            case 2: {
                                b = 99;
                                break;
                            }
                            case 3: {
                                b = 115;
                                break;
                            }
                        }
                        // Slot b2*10 + rank-1, the layout getCardBitmap reads.
                        for (byte b3 = 1; b3 <= 10; ++b3) {
                            BitmapManager.cardBitmaps[b2 * 10 + (b3 - 1)] = loadCardBitmap(diagonalDisplay, b, b3, typeCard, BoardScale.cardScaleX, BoardScale.cardScaleY);
                        }
                    }
                    AppLog.log("loadBitmaps *** ");
                    final InputStream open = CustomApplication.getAppContext().getAssets().
                            open("cards/coperte/" + s + "/cartaCopertaVerticaleAlta.png");
                    BitmapManager.backCardBitmap = scaleBitmap(BitmapFactory.decodeStream(open), BoardScale.backScaleX, BoardScale.backScaleY);
                    open.close();
                }
            }
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception in BitmapManager the method getBitmapCardFromAsset: " + ex.getMessage());
            // Any failure drops the whole card array, so areBitmapsReady reports false instead of
            // exposing a partly filled cache.
            BitmapManager.cardBitmaps = null;
            res = false;
        }
        return res;
    }

    /**
     * A null bitmap or a failed scale returns null. Scaling uses filtering.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float n, float n2) {
        try {
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(n, n2);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return null;
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "BitmapManager scaledBitmap(Bitmap, float, float)");
            return null;
        }
    }

}
