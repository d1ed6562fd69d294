// Stand-in of the host platform: base of the module's validators.
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HRDataBaseValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
