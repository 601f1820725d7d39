/*
 * Holds one impact statistic: its type, display text, an amount in a unit, background images and
 * an optional theme colour. getQuantity pairs the amount with the unit that ImpactUnit resolves
 * from its symbol. getImpactColorForType turns the colour text into an Android colour.
 */
package com.lanretro.joulebug.data;

import android.content.Context;
import android.graphics.Color;

import com.lanretro.joulebug.pbj.carebug.R;

import tech.units.indriya.quantity.Quantities;

import java.io.Serializable;
import java.util.ArrayList;

import androidx.core.content.ContextCompat;

import javax.measure.Quantity;

import app.account.AppManager;

public class ImpactStatType implements Serializable, Cloneable
{
	public String impactType;
	public ArrayList<ImageSize> backgroundImageSizes = new ArrayList<ImageSize>();
	public String name;
	public String description;
	public String id;
	public ImpactUnit unit;
	public float value;
	public String themeColor;

	public ImpactStatType()
	{
	}

	/**
	 * The image list and unit are shared, not duplicated.
	 */
	public ImpactStatType(ImpactStatType statType)
	{
		impactType = statType.impactType;
		name = statType.name;
		description = statType.description;
		id = statType.id;
		backgroundImageSizes = statType.backgroundImageSizes;
		unit = statType.unit;
		value = statType.value;
		themeColor = statType.themeColor;
	}

	@Override public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public int getImpactColorForType(Context context)
	{
		// The app's impact colour is used when themeColor is null, empty or cannot be parsed.
		int color = ContextCompat.getColor(context, R.color.impactColor);
		if (themeColor != null && !themeColor.isEmpty())
		{
			try
			{
				// A missing # is added, so ff8800 becomes #ff8800, and the field itself is
				// rewritten, so later calls find it already present.
				if (!themeColor.contains("#"))
				{
					themeColor = "#" + themeColor;
				}
				color = Color.parseColor(themeColor);
			}
			catch (IllegalArgumentException e)
			{
				AppManager.recordException(e);
			}
		}
		return color;
	}

	public Quantity getQuantity()
	{
		// unit must be set, or this call fails.
		return Quantities.getQuantity(value, unit.getUnit());
	}
}
