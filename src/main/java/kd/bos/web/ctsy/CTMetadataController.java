/*
 * Exposes one POST endpoint that takes an entity identifier and returns the list of referenced
 * base data that ICtsyMetadataService in app bos produces for it. The call is traced and logged at
 * debug level. Any exception is recorded on the span and turned into a "001" result whose message
 * includes the exception's message.
 */
package kd.bos.web.ctsy;

import com.drew.lang.annotations.NotNull;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.web.DispatchServiceHelper;

@ApiController(value = "ctmetadata",desc = "处理多租户协同的元数据调用请求")
public class CTMetadataController {
    private static Log log = LogFactory.getLog(CTMetadataController.class);
    private static final String TYPE_NAME = "ctmetadataaction";
    private static final String PARAMS = "params";
    private static final String RESULT = "result";
    /**
     * Service name dispatched to; it is always called in app bos.
     */
    private static final String CT_METADATA_SERVICE = "ICtsyMetadataService";

    @ApiPostMapping(value = "/getObjectTypeRefs",desc = "获取所有引用的基础资料，包含所有子级")
    public CustomApiResult<List<String>> getObjectTypeRefs(@NotNull @ApiParam(value = "实体标识", required = true) String entity ){
        // The span is closed by try-with-resources on both the success and the failure return.
        try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getObjectTypeRefs")) {
            span.addLocaleTag(PARAMS, entity);
            try {
                log.debug("getObjectTypeRefs entity:{}.",entity);
                // The app is fixed rather than looked up from the entity, unlike
                // CTFormController's getAppId step.
                String appId = "bos";
                List<String> data = (List<String>) DispatchServiceHelper.invokeBOSServiceByAppId(appId, CT_METADATA_SERVICE, "getObjectTypeRefs",entity);
                log.debug("请求结果：result:{}.", data);
                span.addLocaleTag(RESULT, data);
                return CustomApiResult.success(data);
            } catch (Exception ex) {
                if (span != null) {
                    span.throwException(ex);
                }
                log.error("getObjectTypeRefs error： {}",entity,ex);
                // %s receives ex.getMessage(); when that is null, String.format writes "null" into
                // the message.
                return CustomApiResult.fail("001",String.format(ResManager.loadKDString("获取所有引用的基础资料异常%s", "CTMetadataController_0", "bos-webactions", new Object[0]),ex.getMessage()));
            }
        }
    }

}
