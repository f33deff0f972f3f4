package com.tordavik.gamecard.coinche.ihm;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tordavik.gamecard.coinche.tools.ExceptionManager;

import java.util.List;

/**
 * Galerie verticale de n'importe quelles images, elles sont fixées à 1/3 de la hauteur et une taille de largeur de 1/2 de la hauteur
 *
 */
public class VerticalGallery extends ScrollView {
	
	private List<Integer> imageIds;
    private LinearLayout imageLayout;
    private int position;
    private static final int IMAGE_SIZE_RATIO = 3;
    private static final String LOG_TAG = "ScrollView";
    private int galleryHeight;
    private int galleryWidth;
    private int touchState;
    
    public VerticalGallery(Context context, List<Integer> imageIds, int galleryWidth, int galleryHeight) {
        super(context);
        try {
	        this.imageIds = imageIds;
	        this.galleryWidth = galleryWidth;
	        this.galleryHeight = galleryHeight;
	        createGallery(context);
	        
        } catch (Exception e) {
   		e.printStackTrace();
   		ExceptionManager.getExceptionManager().addException(e);
	    }
    }
    
    public void createGallery(Context context) {
        //paramètres de ce ScrollView
        this.setLayoutParams(new LinearLayout.LayoutParams(galleryWidth, galleryHeight));
        setVerticalScrollBarEnabled(false);
        
        //création du LinearLayout qui va contenir les images
        this.imageLayout = new LinearLayout(context);
        this.imageLayout.setOrientation(LinearLayout.VERTICAL);
        //espace vide en haut
        this.imageLayout.addView(getEmptyImage(context, galleryHeight / IMAGE_SIZE_RATIO, galleryHeight));
        
        //pour chaque image de la galerie, on crée un imageView
        for (int imageId : imageIds) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(imageId);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            //paramètres
            imageView.setLayoutParams(new LinearLayout.LayoutParams(galleryHeight * 3/2 / IMAGE_SIZE_RATIO, 
            		galleryHeight / IMAGE_SIZE_RATIO));
            
            //ajout de la vue
            this.imageLayout.addView(imageView);
        }
        //espace vide en bas
        this.imageLayout.addView(getEmptyImage(context, galleryHeight / IMAGE_SIZE_RATIO, galleryHeight));
        //ajout du layout qui contient toutes les images
        this.addView(this.imageLayout);
    }
    
    private ImageView getEmptyImage(Context context, int imageWidth, int galleryHeight) {
        ImageView emptyLayout = new ImageView(context);
        emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 
        		(galleryHeight - galleryHeight / IMAGE_SIZE_RATIO) / 2));
        return emptyLayout;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {    	
    	try {
        	Log.i(LOG_TAG,"onTouchEvent()");
    		touchState = ev.getAction();

    		if(touchState == MotionEvent.ACTION_UP) {
    			// Scrollable range: total content height minus the visible height.
    			final int scrollViewMeasuredHeight = imageLayout.getHeight()-this.getHeight();
    	        // we calculate the scrollView position
    	        //El denominador no puede ser cero
    	        int normalizerDenominator=scrollViewMeasuredHeight == 0 ? 1 : scrollViewMeasuredHeight;
    	
    	        // Turns the scroll offset into the nearest image index, capped at the last image: the
    	        // range spans size-1 image heights. For example, with 3 images, 200 px of range and
    	        // scrollY 150, 150*2/200 = 1.5 rounds to 2, and scrollY 90 gives 0.9, so 1.
    	        this.position = Math.min(Math.round((float) getScrollY() * (imageIds.size() - 1) / normalizerDenominator), imageIds.size() - 1);
    	        
    	        // Snaps to the chosen image; each step is exactly one image height
    	        // (galleryHeight/3).
    	        this.smoothScrollTo(0, position * (this.galleryHeight / IMAGE_SIZE_RATIO));
    	        return true;
    		}
		} catch (Exception e) {
    		e.printStackTrace();
    		ExceptionManager.getExceptionManager().addException(e);
		}
	    
	    return super.onTouchEvent(ev);
    }
    
    /**
     * On récupère l'identifiant de la ressource associée à l'image
     * @return l'identifiant de la ressource de l'image sélectionnée
     */
    public int getItemId() {
        // Returns the image last snapped to on touch release; it is 0 until the first touch
        // release.
        return imageIds.get(this.position);
    }
}
