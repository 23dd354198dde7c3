// Stand-in for the GreenDroid library's NormalActionBarItem (the library can't be had).
package greendroid.widget;

public class NormalActionBarItem extends ActionBarItem {
}
