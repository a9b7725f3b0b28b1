package unnamed;

/**
 * Geometry of the board, in pixels of the board layout, computed from the board size the activity measured and the
 * size of the card images. The computer's cards lie along the top, the human's along the bottom, the table in two
 * rows of six between them, the players' panels in the left and right fifths.
 *
 * Rows of getX/getY: 0 the deck at the dealer (pos 0 computer, 1 human); 1 the table slots 0..11; 2 the human's
 * hand 0..2; 3 the backs of the computer's hand; 4 the hidden spot above the board where the computer's cards wait;
 * 5 the computer's capture pile; 6 the human's capture pile; 7 the computer's cards face up, where its backs lie.
 */
public class BoardScale {

    public static int boardWidth, boardHeight;
    public static int topCardWidth, topCardHeight, bottomCardWidth, bottomCardHeight;
    public static int cardGap, deckOffset, deckY, userAreaTop;
    public static int userPanelWidth, opponentPanelWidth, photoSize, profilePhotoSize;
    public static float cardScaleX, cardScaleY, backScaleX, backScaleY;

    public static int topRowY, bottomRowY, tableTop, tableLeft, handLeft;

    /**
     * cardWidth/cardHeight: size of the card face images; backWidth/backHeight: size of the back image; offsetY: room
     * kept free above the board.
     */
    public static void compute(int width, int height, int cardWidth, int cardHeight, int backWidth, int backHeight, int offsetY) {
        boardWidth = width;
        boardHeight = height;
        cardGap = Math.max(4, height / 60);

        // Four card heights and nine gaps fill the height; six cards and five gaps fit in the middle three fifths.
        int h = Math.max(1, (height - offsetY - 9 * cardGap) / 4);
        int w = Math.max(1, h * cardWidth / cardHeight);
        int maxWidth = Math.max(1, (width * 3 / 5 - 5 * cardGap) / 6);
        if (w > maxWidth) {
            w = maxWidth;
            h = Math.max(1, w * cardHeight / cardWidth);
        }
        topCardWidth = bottomCardWidth = w;
        topCardHeight = bottomCardHeight = h;
        cardScaleX = w / (float) cardWidth;
        cardScaleY = h / (float) cardHeight;
        backScaleX = w / (float) backWidth;
        backScaleY = h / (float) backHeight;

        userPanelWidth = opponentPanelWidth = width / 5;
        photoSize = h / 2;
        profilePhotoSize = h * 2 / 3;
        deckOffset = cardGap * 2;

        topRowY = offsetY + cardGap;
        bottomRowY = height - h - cardGap;
        tableTop = (topRowY + h + bottomRowY - (2 * h + cardGap)) / 2;
        tableLeft = (width - (6 * w + 5 * cardGap)) / 2;
        handLeft = (width - (3 * w + 2 * cardGap)) / 2;
        deckY = topRowY;
        userAreaTop = height / 2;
    }

    public static int getX(int row, int pos) {
        int step = bottomCardWidth + cardGap;
        switch (row) {
            case 0:
                return handLeft + 3 * step + cardGap;
            case 1:
                return tableLeft + (pos % 6) * step;
            case 5:
            case 6:
                return handLeft - step - cardGap;
            default:
                return handLeft + pos * step;
        }
    }

    public static int getY(int row, int pos) {
        switch (row) {
            case 0:
                return pos == 0 ? topRowY : bottomRowY;
            case 1:
                return tableTop + (pos / 6) * (bottomCardHeight + cardGap);
            case 2:
            case 6:
                return bottomRowY;
            case 4:
                return -topCardHeight - 2 * cardGap;
            default:
                return topRowY;
        }
    }
}
