/*
 * Tests SupportService ticket handling across users with different profiles, using the base class
 * to build tenants and switch the acting user. Most tests make a fresh tenant whose owner has
 * profile 8, add a second user with profile 10 or 11 and save both. They then call asUser or
 * asRoot before creating, listing, updating or commenting on tickets. Some tests pass only if the
 * service throws TicketServiceException for a given acting user. The tests for ticket lookup and
 * capability skip this setup. The effective-tenant tests check what getEffectiveTenant returns for
 * the tenant's param as its owner and as root.
 */
package service;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.vmops.internal.service.TicketService;
import com.vmops.model.AccountType;
import com.vmops.model.Tenant;
import com.vmops.model.Ticket;
import com.vmops.model.TicketComment;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.UserDAO;
import com.vmops.service.AuthorityService;
import com.vmops.service.ChannelService;
import com.vmops.service.SupportService;
import com.vmops.service.exceptions.TicketServiceException;

import common.ServiceTestsBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class SuppportServiceTest extends ServiceTestsBase{

    @Autowired
    SupportService service; 
    
    @Autowired
    private ChannelService channelService;
    
    @Autowired
    TicketService ticketService;
    
    @Autowired 
    UserDAO userdao; 
    
    @Autowired
    AccountTypeDAO accountTypeDAO;
    
    @Autowired
	AuthorityService authorityScopeService;
	
	/**
	 * Reassigned by each test that builds its own tenant, so no value carries from one test to the
	 * next.
	 */
	Tenant tenant;
	
	AccountType acctType;

    /**
     * Records a fixed instance UUID on a configuration mock and makes the connector mock return
     * that configuration; anyTimes allows any number of calls, including none.
     */
    @Override
    public void prepareMock() {
		ServiceInstanceConfiguration sic1 = EasyMock.createMock(ServiceInstanceConfiguration.class);
		CloudConnector iaasConnector = EasyMock.createMock(CloudConnector.class);
		EasyMock.expect(sic1.getInstanceUUID()).andReturn("8e4ea90a-071e-4c1e-a91b-fe3317c89c23").anyTimes();
		EasyMock.expect(iaasConnector.getServiceInstanceConfiguration ()).andReturn(sic1).anyTimes();				
		// EasyMock needs expectations recorded before replay; calling expect on a mock after
		// replay would throw instead of recording.
		EasyMock.replay(sic1);
		EasyMock.replay(iaasConnector);
	}
    
    @Test
    public void testCreateTickets() {
    	// Each test calls prepareMock itself before building its tenant.
    	prepareMock();    	    	
	
		tenant = this.createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		// The source channel is set before the owner is saved, so it is already on the tenant when
		// tenantDAO.save runs.
		tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
		// create masterUser
		User masterUser = this.createTestUserInTenant(tenant);
		masterUser.setProfile(profileDAO.find(8L));
		userdao.save(masterUser);
		// The owner is assigned only after the master user is saved, and the tenant is saved again
		// so the owner link is stored.
		tenant.setOwner(masterUser);
		tenantDAO.save(tenant);
		
		//create normal user
		User normalUser = this.createTestUserInTenant(tenant);
		normalUser.setProfile(profileDAO.find(10L));
		userdao.save(normalUser);
		
		// Tickets created from here on are made with the master user as the acting user.
		asUser(masterUser);		
		
		//create Ticket by master user to master user
        Ticket ticket1 = service.create("MasterToMaster", "MasterToMaster", "WEB", masterUser);
        Assert.assertNotNull(ticket1);
        
        //create Ticket by master user to normal user
        Ticket ticket2 = service.create("MasterToUser", "MasterToUser", "WEB", normalUser);
        Assert.assertNotNull(ticket2);
        
        //list tickets created by master user
        List<Ticket.TicketStatus> listTicketStatus = new ArrayList<Ticket.TicketStatus>();
        listTicketStatus.add(Ticket.TicketStatus.NEW);
        listTicketStatus.add(Ticket.TicketStatus.CLOSED);
        listTicketStatus.add(Ticket.TicketStatus.ESCALATED);
        listTicketStatus.add(Ticket.TicketStatus.WORKING);
        List<User> users = new ArrayList<User>();
        users.add(masterUser);
        Map<String, String> responseAttribute = new HashMap<String, String>();
        responseAttribute.put("queryLocator","xyz");
        // The zero arguments, empty strings and the queryLocator entry are passed unchanged; the
        // users list limits which tickets are counted.
        List<Ticket> tickets = service.list(0, 0, listTicketStatus, users, "", "", responseAttribute);
        Assert.assertNotNull(tickets);
        
        //check master user created two tickets, one by master to master and another by master to user
        Assert.assertEquals(tickets.size(), 2);

        // Switching the acting user changes which tickets the next list call returns.
        asUser(normalUser);
        //create Ticket by normal user to normal user
        ticket1 = service.create("UserToUser", "UserToUser", "WEB", normalUser);
        Assert.assertNotNull(ticket1);
        
        //list tickets created by normal user
        listTicketStatus = new ArrayList<Ticket.TicketStatus>();
        listTicketStatus.add(Ticket.TicketStatus.NEW);
        listTicketStatus.add(Ticket.TicketStatus.CLOSED);
        listTicketStatus.add(Ticket.TicketStatus.ESCALATED);
        listTicketStatus.add(Ticket.TicketStatus.WORKING);
        users = new ArrayList<User>();
        users.add(normalUser);
        responseAttribute = new HashMap<String, String>();
        responseAttribute.put("queryLocator","xyz");
        tickets = service.list(0, 0, listTicketStatus, users, "", "", responseAttribute);
        Assert.assertNotNull(tickets);
        
        //check normal user has two tickets, one created by master to user and another by user to user
        Assert.assertEquals(tickets.size(), 2);
        
        // Root creates a ticket so the portal-user listing below includes one more ticket.
        asRoot();
        //create Ticket by root user to normal user
        ticket1 = service.create("RootToUser", "RootToUser", "WEB", normalUser);
        Assert.assertNotNull(ticket1);
        
        //list tickets as portal user
        listTicketStatus = new ArrayList<Ticket.TicketStatus>();
        listTicketStatus.add(Ticket.TicketStatus.NEW);
        listTicketStatus.add(Ticket.TicketStatus.CLOSED);
        listTicketStatus.add(Ticket.TicketStatus.ESCALATED);
        listTicketStatus.add(Ticket.TicketStatus.WORKING);
        users = new ArrayList<User>();
        users.add(getPortalUser());
        responseAttribute = new HashMap<String, String>();
        responseAttribute.put("queryLocator","xyz");
        tickets = service.list(0, 0, listTicketStatus, users, "", "", responseAttribute);
        Assert.assertNotNull(tickets);
        
        //check portal user sees all four tickets
        Assert.assertEquals(tickets.size(), 4);
    }
    
    /**
     * Passes only if create throws, because the acting user with profile 11 targets the tenant
     * owner.
     */
    @Test(expected = TicketServiceException.class)
    public void testCreateTicketByPowerUserToMasterUser() {
    	prepareMock();    	    	
	
		tenant = this.createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
		// create masterUser
		User masterUser = this.createTestUserInTenant(tenant);
		masterUser.setProfile(profileDAO.find(8L));
		userdao.save(masterUser);
		tenant.setOwner(masterUser);
		tenantDAO.save(tenant);
		
		//create powerUser 
		User powerUser = this.createTestUserInTenant(tenant);
		powerUser.setProfile(profileDAO.find(11L));
		userdao.save(powerUser);
		
		asUser(powerUser);		
		
		//create Ticket by power user to master user
        service.create("UserToMaster", "UserToMaster", "WEB", masterUser);
	}	

    @Test
    public void testgetTicketbyCaseNumber() {

        // The random suffix keeps the username and email from colliding with earlier rows; this
        // test uses the default tenant and needs no mocks.
        String test = "test" + random.nextInt();
        User user = new User("Test", "User", test + "@test.com", test, "passW0rd", "91-0000000000", "Asia/Kolkata",
                getDefaultTenant(), userProfile, getRootUser());
        userdao.save(user);
        Ticket ticket = service.create("TestTitle", "TestDescription", "WEB", user);
        // Looking the ticket up by case number must return a ticket with the same case number.
        Ticket t = service.get(ticket.getCaseNumber());
        Assert.assertNotNull(t);
        Assert.assertEquals(t.getCaseNumber(), ticket.getCaseNumber());
    }

    @Test
    public void testCloseTicket() {
    	prepareMock();    	    	
	
		tenant = this.createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
		// create masterUser
		User masterUser = this.createTestUserInTenant(tenant);
		masterUser.setProfile(profileDAO.find(8L));
		userdao.save(masterUser);
		tenant.setOwner(masterUser);
		tenantDAO.save(tenant);
		
		//create normal user
		User normalUser = this.createTestUserInTenant(tenant);
		normalUser.setProfile(profileDAO.find(10L));
		userdao.save(normalUser);
		
		asUser(masterUser);		
        //create Ticket by master user to normal user
    	Ticket ticket2 = service.create("MasterToUser", "MasterToUser", "WEB", normalUser);
        Assert.assertNotNull(ticket2);
        //closed by masteruser
        ticket2.setSubject("MasterToUserClosed");
        ticket2.setStatus(Ticket.TicketStatus.CLOSED);
        // The update is called with the normal user, the user the ticket was created for, while
        // the master user is acting.
        service.update(ticket2, normalUser);
        Ticket t = service.get(ticket2.getCaseNumber());
        Assert.assertNotNull(t);
        Assert.assertEquals(Ticket.TicketStatus.CLOSED,t.getStatus());
        
        // Root's ticket follows the same close path, so both acting users are checked for being
        // allowed to close.
        asRoot();
        //create Ticket by root user(PortalUser) to normal user
    	ticket2 = service.create("RootToUser", "RootToUser", "WEB", normalUser);
    	Assert.assertNotNull(ticket2);
        //closed by portaluser
        ticket2.setSubject("RootToUserClosed");
        ticket2.setStatus(Ticket.TicketStatus.CLOSED);
        service.update(ticket2, normalUser);
        t = service.get(ticket2.getCaseNumber());
        Assert.assertNotNull(t);
        Assert.assertEquals(Ticket.TicketStatus.CLOSED,t.getStatus());
    }
    
    /**
     * Create is expected to succeed, so the exception has to come from update, when the normal
     * user closes their own ticket.
     */
    @Test(expected = TicketServiceException.class)
    public void testCloseTicketByNormalUser() {
    	prepareMock();    	    	
	
		tenant = this.createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
		// create masterUser
		User masterUser = this.createTestUserInTenant(tenant);
		masterUser.setProfile(profileDAO.find(8L));
		userdao.save(masterUser);
		tenant.setOwner(masterUser);
		tenantDAO.save(tenant);
		
		//create normal user
		User normalUser = this.createTestUserInTenant(tenant);
		normalUser.setProfile(profileDAO.find(10L));
		userdao.save(normalUser);
		
		asUser(normalUser);		
        //create Ticket by normal user to normal user
    	Ticket ticket2 = service.create("UserToUser", "UserToUser", "WEB", normalUser);
        Assert.assertNotNull(ticket2);
        //closed by itself
        ticket2.setSubject("UserToUserClosed");
        ticket2.setStatus(Ticket.TicketStatus.CLOSED);
        service.update(ticket2, normalUser);
    }

    @Test
    public void testEditTicket() {
    	prepareMock();    	    	
	
		tenant = this.createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
		// create masterUser
		User masterUser = this.createTestUserInTenant(tenant);
		masterUser.setProfile(profileDAO.find(8L));
		userdao.save(masterUser);
		tenant.setOwner(masterUser);
		tenantDAO.save(tenant);
		
		asUser(masterUser);		
        //create Ticket by master user to master user
    	Ticket ticket2 = service.create("MasterToMaster", "MasterToMaster", "WEB", masterUser);
        Assert.assertNotNull(ticket2);
        //edit ticket by masteruser
        ticket2.setSubject("MasterToMasterEdit");
        // Changing only the subject of a ticket created for the same master user is expected to be
        // stored and readable again through get.
        service.update(ticket2, masterUser);
        Ticket t = service.get(ticket2.getCaseNumber());
        Assert.assertNotNull(t);
        Assert.assertEquals(ticket2.getSubject(),t.getSubject());
        
        asRoot();
        //create Ticket by root user(PortalUser) to master user
    	ticket2 = service.create("RootToMaster", "RootToMaster", "WEB", masterUser);
    	Assert.assertNotNull(ticket2);
        //edit by portaluser
        ticket2.setSubject("RootToMasterEdit");
        service.update(ticket2, masterUser);
        t = service.get(ticket2.getCaseNumber());
        Assert.assertNotNull(t);
        Assert.assertEquals(ticket2.getSubject(),t.getSubject());
    }
    
    /**
     * Expects update to throw when the master user changes only the subject of a ticket made for
     * the normal user, whereas testCloseTicket lets the master user change the subject and close
     * such a ticket.
     */
    @Test(expected = TicketServiceException.class)
    public void testEditTicketByMasterUser() {
    	prepareMock();    	    	
	
		tenant = this.createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
		// create masterUser
		User masterUser = this.createTestUserInTenant(tenant);
		masterUser.setProfile(profileDAO.find(8L));
		userdao.save(masterUser);
		tenant.setOwner(masterUser);
		tenantDAO.save(tenant);
		
		//create normal user
		User normalUser = this.createTestUserInTenant(tenant);
		normalUser.setProfile(profileDAO.find(10L));
		userdao.save(normalUser);
		
		asUser(masterUser);		
        //create Ticket by master user to normal user
    	Ticket ticket2 = service.create("MasterToUser", "MasterToUser", "WEB", normalUser);
        Assert.assertNotNull(ticket2);
        //edit by masteruser
        ticket2.setSubject("MasterToUserEdit");
        service.update(ticket2, normalUser);
    }
    
    @Test
    public void testgetTicketCapability() {
    	TicketService.Capability capability = service.getTicketCapability();
    	Assert.assertNotNull(capability);
    	// The service is expected to report full CRUD capability.
    	Assert.assertEquals(capability, TicketService.Capability.CRUD);
    }
    
    @Test
    public void testgetTicketComments() {
    	prepareMock();    	    	
	
		tenant = this.createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
		// create masterUser
		User masterUser = this.createTestUserInTenant(tenant);
		masterUser.setProfile(profileDAO.find(8L));
		userdao.save(masterUser);
		tenant.setOwner(masterUser);
		tenantDAO.save(tenant);
		
		asUser(masterUser);		
		
		//create Ticket by master user to master user
        Ticket ticket1 = service.create("MasterToMaster", "MasterToMaster", "WEB", masterUser);
        Assert.assertNotNull(ticket1);
                
        //list tickets created by master user
        List<Ticket.TicketStatus> listTicketStatus = new ArrayList<Ticket.TicketStatus>();
        listTicketStatus.add(Ticket.TicketStatus.NEW);
        listTicketStatus.add(Ticket.TicketStatus.CLOSED);
        listTicketStatus.add(Ticket.TicketStatus.ESCALATED);
        listTicketStatus.add(Ticket.TicketStatus.WORKING);
        List<User> users = new ArrayList<User>();
        users.add(masterUser);
        Map<String, String> responseAttribute = new HashMap<String, String>();
        responseAttribute.put("queryLocator","xyz");
        List<Ticket> tickets = service.list(0, 0, listTicketStatus, users, "", "", responseAttribute);
        Assert.assertNotNull(tickets);
        
        //check master user created one ticket
        Assert.assertEquals(tickets.size(), 1);
        
        //create Comment by masteruser
        TicketComment ticketComment = service.createComment(ticket1, "Comment", masterUser);
        Assert.assertNotNull(ticketComment);
        
        List<TicketComment> ticketComments = service.listComments(ticket1, masterUser);
        Assert.assertNotNull(ticketComments);
        // The first listed comment must be the one just created, since no other comment exists on
        // this ticket.
        Assert.assertEquals(ticketComment.getComment(),ticketComments.get(0).getComment());
    }

    @Test
    public void testGetEffectiveTenantForMasterUser() {
    	prepareMock();    	    	
	
		tenant = this.createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
		// create masterUser
		User masterUser = this.createTestUserInTenant(tenant);
		masterUser.setProfile(profileDAO.find(8L));
		userdao.save(masterUser);
		tenant.setOwner(masterUser);
		tenantDAO.save(tenant);
		
		asUser(masterUser);
		Tenant returnedTenant = service.getEffectiveTenant(tenant.getParam());
		// As the tenant's own owner, getEffectiveTenant is expected to return null.
		Assert.assertNull(returnedTenant);
    }
    
    @Test
    public void testGetEffectiveTenantForRoot() {
    	prepareMock();    	    	
	
		tenant = this.createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
		// create masterUser
		User masterUser = this.createTestUserInTenant(tenant);
		masterUser.setProfile(profileDAO.find(8L));
		userdao.save(masterUser);
		tenant.setOwner(masterUser);
		tenantDAO.save(tenant);
		
		asRoot();
		Tenant returnedTenant = service.getEffectiveTenant(tenant.getParam());
		Assert.assertNotNull(returnedTenant);
		// As root, the same call is expected to return the tenant whose param was passed.
		Assert.assertEquals(tenant.getParam(),returnedTenant.getParam());
    }
}
