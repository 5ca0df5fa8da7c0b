/*
 * An empty transactional Spring service bean for the API registry contract, adding no behavior.
 */
package com.vmops.service.impl;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.service.APIRegistryService;

@Service
@Transactional
public class APIRegistryServiceImpl implements APIRegistryService {
}
