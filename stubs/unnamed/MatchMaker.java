// Stand-in for the Firebase Realtime Database ValueEventListener.
package unnamed;

public interface MatchMaker {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
