package net.sydavik.valenbisi;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.TintResources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host set-up, not app code: AppCompat's TintResources is built through a Resources constructor
 * that takes the JVM's system class loader, which under Robolectric holds the uninstrumented
 * framework, so drawables named by class (the framework's progress spinners) fail to inflate. This
 * shadow hands it the context's class loader, as a phone does. robolectric.properties names it.
 */
@Implements(TintResources.class)
public class ShadowTintResources extends ShadowResources {
	@RealObject
	private TintResources realResources;

	@Implementation
	protected void __constructor__(Context context, Resources resources) {
		Shadow.invokeConstructor(TintResources.class, realResources, ClassParameter.from(Context.class, context),
				ClassParameter.from(Resources.class, resources));
		ReflectionHelpers.setField(Resources.class, realResources, "mClassLoader", context.getClassLoader());
	}
}
