/*
 * Stores one 3x3 transform and round-trips it through a ViewSetting message as nine floats under
 * TRANSFORM.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.graphics.Matrix;

import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.IActionMessageProvider;

public class DrawMatrixSettings implements IActionMessageProvider
{
	private Matrix matrix = new Matrix();

	public void set(Matrix m)
	{
		this.matrix.set(m);
	}

	public Matrix toMatrix(Matrix m)
	{
		// Hands back a new copy, so changes the caller makes leave the stored transform untouched.
		return new Matrix(matrix);
	}

	public void Reset()
	{
		this.matrix.reset();
	}

	@Override
	public ActionMessage toActionMessage()
	{
		ActionMessage msg = new ActionMessage(ActionMessage.ActionMessageType.ViewSetting);

		float[] m = new float[9];

		this.matrix.getValues(m);

		msg.body.putFloatArray("TRANSFORM", m);

		return msg;
	}

	@Override
	public void fromActionMessage(ActionMessage msg)
	{
		float[] m = msg.body.getFloatArray("TRANSFORM");

		// A missing or wrong-length array keeps the previous transform.
		if (m != null && m.length == 9)
			this.matrix.setValues(m);

	}

}
