// Stand-in for the platform's design-metadata service: a form's deploy file is an XML document
// naming the call it answers.
package kd.bos.service;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class DesignMetadataService extends StandInService {
    public DesignMetadataService(String appId) {
        super(appId);
    }

    public String getFormDeployFile(String formId, String lang) {
        StringBuilder xml = new StringBuilder("<DeployFile>");
        for (Map.Entry<String, Object> part : describe("getFormDeployFile", formId, lang).entrySet()) {
            xml.append('<').append(part.getKey()).append('>')
                    .append(StringEscapeUtils.escapeXml10(String.valueOf(part.getValue())))
                    .append("</").append(part.getKey()).append('>');
        }
        return xml.append("</DeployFile>").toString();
    }
}
