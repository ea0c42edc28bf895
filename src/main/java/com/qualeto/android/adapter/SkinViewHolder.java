/*
 * Base class for row holders that restyle themselves for a skin mode. updateSkins reads the mode
 * last applied from the container's item_skin_tag and calls the subclass's updateResources only
 * when Utils.shouldUpdateSkin approves the change. It then records the new mode on the container.
 */
package com.qualeto.android.adapter;

import android.view.View;

import com.qualeto.android.R;
import com.qualeto.android.activity.ThemeChanger;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.util.Utils;

public abstract class SkinViewHolder implements ThemeChanger{
	private View container;
	
	public SkinViewHolder(View container){
		this.container = container;
	}
	
	public void updateSkins(SkinMode skinMode){
		SkinMode oldSkinMode = (SkinMode)container.getTag(R.id.item_skin_tag);
		if(Utils.shouldUpdateSkin(oldSkinMode, skinMode)){
		    this.updateResources(skinMode);
		}
		
        container.setTag(R.id.item_skin_tag, skinMode);
	}

    protected abstract void updateResources(SkinMode skinMode);
}
