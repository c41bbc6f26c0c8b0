/*
 * Empty abstract root type that the configuration model classes extend.
 */
package com.valrorio.aos.model;

public abstract class AbstractAosModel {

}
