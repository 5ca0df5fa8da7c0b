package com.vmops.internal.service.impl;

import net.sf.json.JSON;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Service;

/**
 * API responses in JSON: one object whose only key is the API name.
 */
@Service("jsonApiResponseGeneratorService")
public class JsonApiResponseGeneratorServiceImpl extends AbstractApiResponseGeneratorService {

    @Override
    protected String write(String apiName, JSON body) {
        // E.g. apiName listUsers with an array gives {"listUsers":[...]}.
        return new JSONObject().element(apiName, body).toString();
    }
}
