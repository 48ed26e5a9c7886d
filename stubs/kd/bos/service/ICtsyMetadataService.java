// Stand-in for the platform's cross-tenant metadata service: an entity refers to itself and to no
// other base data here.
package kd.bos.service;

import java.util.Collections;
import java.util.List;

public class ICtsyMetadataService extends StandInService {
    public ICtsyMetadataService(String appId) {
        super(appId);
    }

    public List<String> getObjectTypeRefs(String entity) {
        return Collections.singletonList(entity);
    }
}
