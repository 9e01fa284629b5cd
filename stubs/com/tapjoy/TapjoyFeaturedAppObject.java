// Stand-in for the offer SDK's featured-app description; the game reads nothing from it.
package com.tapjoy;

public class TapjoyFeaturedAppObject {
}
