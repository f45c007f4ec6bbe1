/*
 * Applies several Glide transformations in order as one, feeding each result into the next and
 * recycling intermediates. Its id is the concatenation of the parts' ids, built once and cached.
 */
package unnamed;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.util.Arrays;
import java.util.Collection;

public class MultiTransformation<T> implements Transformation<T> {
    private final Collection<? extends Transformation<T>> transformations;
    private String cachedKey;

    @SafeVarargs
    public MultiTransformation(Transformation<T>... transformations) {
        // An empty list is rejected at construction, so transform and getId always have at least
        // one step.
        if (transformations.length < 1) {
            throw new IllegalArgumentException("MultiTransformation must contain at least one Transformation");
        }
        this.transformations = Arrays.asList(transformations);
    }

    @Override
    public Resource<T> transform(Resource<T> resource, int outWidth, int outHeight) {
        Resource<T> previous = resource;

        for (Transformation<T> transformation : transformations) {
            Resource<T> transformed = transformation.transform(previous, outWidth, outHeight);
            // Release intermediate results that are neither the input nor the new output
            if (previous != null && !previous.equals(resource) && !previous.equals(transformed)) {
                previous.recycle();
            }
            previous = transformed;
        }

        return previous;
    }

    @Override
    public String getId() {
        if (cachedKey == null) {
            StringBuilder result = new StringBuilder();
            for (Transformation<T> transformation : transformations) {
                result.append(transformation.getId());
            }
            cachedKey = result.toString();
        }
        return cachedKey;
    }

}
