/*
 * Empty abstract model type for configuration data, extending the root model.
 */
package com.valrorio.aos.model.config;

import com.valrorio.aos.model.AbstractAosModel;

public abstract class AosConfigModel extends AbstractAosModel {

}
