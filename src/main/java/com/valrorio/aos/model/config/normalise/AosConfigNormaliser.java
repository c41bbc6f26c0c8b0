/*
 * Builds the normalised text of a configuration: the model's constructor parses the Reader, the
 * nodes are sorted by kind ignoring case, and each node's asText is appended in that order.
 * Collections.sort is stable, so nodes whose kinds differ only in case keep the model's map order.
 */
package com.valrorio.aos.model.config.normalise;

import com.valrorio.aos.model.config.AosConfigNode;

import java.io.Reader;
import java.util.Collections;
import java.util.List;

public class AosConfigNormaliser {

    public static String getNormalisedConfig(Reader reader) {
        AosConfigNormaliseModel configModel = new AosConfigNormaliseModel(reader);
        return createNormalisedConfig(configModel);
    }

    private static String createNormalisedConfig(AosConfigNormaliseModel configModel) {
        List<AosConfigNode> inModel = configModel.getNodes();
        Collections.sort(inModel, new SortByKind());

        StringBuilder messageText = new StringBuilder();
        for (AosConfigNode node : inModel) {
            dumpNodeInfo(node, messageText);
        }
        return messageText.toString();
    }

    private static void dumpNodeInfo(AosConfigNode node, StringBuilder messageText) {
        messageText.append(node.asText());
    }

}
