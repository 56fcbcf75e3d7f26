// Platform stand-in for kd.bos.service.ITimeService: a form service handed to the filter builder (no members needed).
package kd.bos.service;

public interface ITimeService {
}
