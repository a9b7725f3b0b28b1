/*
 * Loads the 40 card face images and one card back from the app's assets, scales them to fit the
 * board, and keeps them in static fields for lookup by suit and rank. loadBitmapsFromPreferences
 * reads the board width and height saved in shared preferences and passes them to loadBitmaps.
 * loadBitmaps measures one face and the back with getBitmapOptions and has BoardScale.compute
 * derive scale factors from those sizes. It then decodes and scales every card through
 * getCardImagePath, loadCardBitmap and scaleBitmap. getCardBitmap reads the filled array
 * afterwards, and both loaders are synchronized on the class, so concurrent loads run one after
 * another.
 */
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

public abstract class BitmapManager {

    /**
     * Forty slots, ten ranks per suit, indexed suitIndex*10 + rank-1. A slot stays null when its
     * image failed to load.
     */
    public static Bitmap[] cardBitmaps;
    /**
     * Card back scaled by BoardScale.backScaleX and backScaleY; it is set only when loadBitmaps
     * reaches its last step.
     */
    public static Bitmap backCardBitmap;

    /**
     * Used as the shared preferences file name; the width and height keys below hold the board
     * size that loadBitmapsFromPreferences reads.
     */
    public static String dataLayoutKey = "dataLayoutKey";
    public static String densityScreenKey = "densityScreenKey";
    public static String widthLayoutBoardKey = "widthLayoutBoardKey";
    public static String heightLayoutBoardKey = "heightLayoutBoardKey";

    static {
        BitmapManager.cardBitmaps = new Bitmap[40];
    }

    /**
     * Builds the asset path from the lower-cased type folder, a size subfolder added only for the
     * two types matched below, and a file name made of the rank followed by the suit byte cast to
     * a char.
     */
    public static String getCardImagePath(double diagonal, byte suit, byte rank, final String type) {
        String typeFolder = "cards/" + type.toLowerCase() + "/";
        // For those two types a diagonal under 4.0 picks subfolder "l", otherwise "h", so a
        // diagonal of 3.5 gives "cards/<type>/l/". Every other type gets no size subfolder.
        String folder = (type.equals(CustomApplication.getAppContext().getResources().
                getString(R.string.type_card_napoletane))
                || type.equals(CustomApplication.getAppContext().getResources().
                getString(R.string.type_card_piacentine))) ? (typeFolder + ((diagonal < 4.0) ? "l" : "h") + "/") : typeFolder;
        // Example: rank 7 with suit 99 gives the file name "7c.png", since 99 cast to a char is
        // 'c'.
        return folder + rank + String.valueOf((char) suit) + ".png";
    }

    /**
     * Returns null rather than throwing for a null or blank type, for suits other than the four
     * used when loading, or for ranks outside 1 to 10. The type only passes the readiness check
     * and does not choose which images are returned.
     */
    public static Bitmap getCardBitmap(final byte suit, final byte rank, final String type) {
        Bitmap bitmap;
        if (type == null) {
            bitmap = null;
        } else if (type.trim().equals("")) {
            bitmap = null;
        } else if (!areBitmapsReady(type.trim())) {
            bitmap = null;
        } else if (suit != 115 && suit != 100 && suit != 99 && suit != 98) {
            bitmap = null;
        } else if (rank < 1 || rank > 10) {
            bitmap = null;
        } else {
            int suitIndex = 0;
            // Suit 100 falls through with suitIndex = 0. The slot order d, b, c, s matches
            // loadBitmaps, so suit 99 with rank 4 reads 2*10+4-1 = 23.
            switch (suit) {
                case 115: {
                    suitIndex = 3;
                    break;
                }
                case 98: {
                    suitIndex = 1;
                    break;
                }
                case 99: {
                    suitIndex = 2;
                    break;
                }
            }
            bitmap = BitmapManager.cardBitmaps[(suitIndex * 10 + rank) - 1];
        }
        return bitmap;
    }

    /**
     * Opens one card's asset, decodes it at full size and returns a copy scaled by scaleX and
     * scaleY. Any failure, including a missing asset, is logged and gives null, so loadBitmaps
     * carries on and leaves a null slot.
     */
    public static Bitmap loadCardBitmap(final double diagonal, final byte suit, final byte rank, final String type, final float scaleX, final float scaleY) {
        try {
            final InputStream input = CustomApplication.getAppContext().getAssets().
                    open(getCardImagePath(diagonal, suit, rank, type));
            final Bitmap decoded = BitmapFactory.decodeStream(input);
            final Bitmap scaled = scaleBitmap(decoded, scaleX, scaleY);
            input.close();
            return scaled;
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception in BitmapManager the method getBitmapCardFromAsset: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the asset can't be opened or read, and loadBitmaps treats that as a failed
     * load.
     */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options optionsCardImage = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
        // allocates no pixels, so the image size is known before any scaling.
        optionsCardImage.inJustDecodeBounds = true;
        try {
            final InputStream input = CustomApplication.getAppContext().getAssets().open(path);
            BitmapFactory.decodeStream(input, null, optionsCardImage);
            input.close();
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception in BitmapManager method getOptionsBitmapInAsset: " + ex.getMessage());
            optionsCardImage = null;
        }
        return optionsCardImage;
    }


    /**
     * Checks only that the array exists and has 40 slots; the type argument is not used. The
     * static block already creates an empty array, so this returns true before any load, and
     * getCardBitmap then returns null slots. It turns false after a failed loadBitmaps sets the
     * array to null.
     */
    public static boolean areBitmapsReady(String type) {
        if (cardBitmaps == null) {
            return false;
        }
        if (cardBitmaps.length != 40) {
            return false;
        }
        return true;
    }

    /**
     * Returns false without loading when no positive board size has been saved, since both keys
     * default to 0. An exception is logged and also gives false.
     */
    public synchronized static boolean loadBitmapsFromPreferences() {
        boolean res = false;
        try {
            SharedPreferences prefs = CustomApplication.getAppContext().getSharedPreferences(dataLayoutKey, Context.MODE_PRIVATE);
            final int widthLayoutBoard = prefs.getInt(widthLayoutBoardKey, 0);
            final int heightLayoutBoard = prefs.getInt(heightLayoutBoardKey, 0);
            if (widthLayoutBoard > 0 && heightLayoutBoard > 0) {
                res = loadBitmaps(widthLayoutBoard, heightLayoutBoard, SettingsActivity.typeCard);
            } else {
                AppLog.log("Caricamento bitmaps non effettuato");
            }
        } catch (Exception ex) {
            Log.d("ScopaConAccuso", "BitmapManager loadBitmaps()");
        }
        return res;
    }

    /**
     * width and height are the board's size. The result is false when either size probe fails or
     * anything throws, but it stays true when single cards come back null from loadCardBitmap.
     */
    public synchronized static boolean loadBitmaps(final int width, final int height, final String typeCard) {
        boolean res = true;
        try {
            final double diagonalDisplay = DeviceInfo.getDiagonal();
            AppLog.log("loadBitmaps diagonalDisplay: " + diagonalDisplay);
            // The size probe uses rank 1 of suit 100 under SettingsActivity.typeCard. The scale
            // factors computed from its size are then applied to every face.
            BitmapFactory.Options optionsCardImage = getBitmapOptions(BitmapManager.getCardImagePath(diagonalDisplay, (byte) 100, (byte) 1, SettingsActivity.typeCard));
            final String sizeFolder = (diagonalDisplay < 4.0) ? "l" : "h";

            AppLog.log("loadBitmaps optionsCardImage == null? " + (optionsCardImage == null));
            if (optionsCardImage == null) {
                res = false;
            } else {

                BitmapFactory.Options optionsCardBackImage = getBitmapOptions("cards/coperte/" + sizeFolder + "/cartaCopertaVerticaleAlta.png");

                if (optionsCardBackImage == null) {
                    res = false;
                } else {

                    AppLog.log("loadBitmaps optionsCardImage.outHeight: " + optionsCardImage.outHeight);
                    AppLog.log("loadBitmaps optionsCardImage.outHeight: " + optionsCardImage.outHeight);

                    // Sets BoardScale.cardScaleX/Y and backScaleX/Y from the board size and both
                    // image sizes. The loops below read these values, so this call must come
                    // first.
                    BoardScale.compute(width, height, optionsCardImage.outWidth, optionsCardImage.outHeight,
                            optionsCardBackImage.outWidth, optionsCardBackImage.outHeight, 0);
                    // Recreates the array after an earlier failed load set it to null.
                    if (BitmapManager.cardBitmaps == null) {
                        BitmapManager.cardBitmaps = new Bitmap[40];
                    }
                    // Suits in storage order: 'd', 'b', 'c', 's'
                    byte suit = 100;
                    for (byte suitIndex = 0; suitIndex < 4; ++suitIndex) {
                        switch (suitIndex) {
                            default: {
                                break;
                            }
                            case 0: {
                                suit = 100;
                                break;
                            }
                            case 1: {
                                suit = 98;
                                break;
                            }
                            case 2: {
                                suit = 99;
                                break;
                            }
                            case 3: {
                                suit = 115;
                                break;
                            }
                        }
                        // Slot suitIndex*10 + rank-1, the layout getCardBitmap reads.
                        for (byte rank = 1; rank <= 10; ++rank) {
                            BitmapManager.cardBitmaps[suitIndex * 10 + (rank - 1)] = loadCardBitmap(diagonalDisplay, suit, rank, typeCard, BoardScale.cardScaleX, BoardScale.cardScaleY);
                        }
                    }
                    AppLog.log("loadBitmaps *** ");
                    // Uses the same back image path and size folder that were probed above.
                    final InputStream input = CustomApplication.getAppContext().getAssets().
                            open("cards/coperte/" + sizeFolder + "/cartaCopertaVerticaleAlta.png");
                    BitmapManager.backCardBitmap = scaleBitmap(BitmapFactory.decodeStream(input), BoardScale.backScaleX, BoardScale.backScaleY);
                    input.close();
                }
            }
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception in BitmapManager the method getBitmapCardFromAsset: " + ex.getMessage());
            // Dropping the array makes areBitmapsReady false, so getCardBitmap returns null until
            // a later load rebuilds it. backCardBitmap keeps any earlier value.
            BitmapManager.cardBitmaps = null;
            res = false;
        }
        return res;
    }

    /**
     * Returns a new, filtered bitmap scaled by the matrix; for example, a 100x150 image scaled by
     * 0.5 and 0.5 becomes 50x75. A null input or any error gives null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        try {
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return null;
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "BitmapManager scaledBitmap(Bitmap, float, float)");
            return null;
        }
    }

}
