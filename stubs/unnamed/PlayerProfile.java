// Stand-in for the Play Games player profile that a friends load comes with; the stand-in's holds nothing.
package unnamed;

public class PlayerProfile {
}
