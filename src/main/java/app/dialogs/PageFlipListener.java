/*
 * Callback interface that receives the page-flip animation index the user chose.
 */
package app.dialogs;

public interface PageFlipListener {
    void onPageSelected(int animationIndex);
}
