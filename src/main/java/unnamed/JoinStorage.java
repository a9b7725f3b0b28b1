package unnamed;

import java.util.Comparator;

/**
 * Puts the play records read back from JSON in the order they were played: by progressive ascending. A record
 * that could not be read (null) goes last.
 */
public class JoinStorage implements Comparator<CardGameManager.CardRecord> {
    @Override
    public int compare(CardGameManager.CardRecord record1, CardGameManager.CardRecord record2) {
        if (record1 == null || record2 == null)
            return (record1 == null ? 1 : 0) - (record2 == null ? 1 : 0);
        return record1.getProgressive() - record2.getProgressive();
    }
}
